/*
 * UDP transport for the socket connection base class. It connects a DatagramSocket to the
 * configured address while the base class's try-to-connect flag is set, then sends whole buffers
 * and reads one byte at a time. Rece hands out bytes from the last datagram it received and blocks
 * for a new datagram only when those bytes are used up; InputReady and FlushInputData work on the
 * same buffer. A send or read failure sets the try-to-connect flag, so the next CheckConnection
 * connects again and clears the buffer.
 */
package hu.evdalin.adelehu.aee.connection;

import java.io.Closeable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UdpConnection extends SocketConnection {

    private static final Logger LOG = LogManager.getLogger(UdpConnection.class);

    private static final String PROTOCOL = "udp";
    private static final int DEFAULT_PORT = 5000;

    // Bytes of the last datagram that Rece has not handed on yet.
    private byte[] received = new byte[0];
    /**
     * Index of the next byte Rece returns; received.length - receivedpos bytes are still waiting.
     */
    private int receivedpos = 0;

    @Override
    protected String getProtocolString() {
        return PROTOCOL;
    }

    @Override
    protected int getDefaultPort() {
        return DEFAULT_PORT;
    }

    @Override
    protected DatagramSocket getSocket() {
        return (DatagramSocket) super.getSocket();
    }

    @Override
    protected Closeable newSocket() {
        try {
            return new DatagramSocket();
        } catch (Exception e) {
            LOG.error("Failed to create datagram socket", e);
            // On failure the caller gets null instead of a socket.
            return null;
        }
    }

    @Override
    protected boolean CheckConnection() {
        if (getTryToConnect()) {
            if (super.CheckConnection()) {
                try {
                    final DatagramSocket socket = getSocket();
                    // With this timeout set, a receive that waits too long throws
                    // SocketTimeoutException, which Rece turns into -1.
                    socket.setSoTimeout(getReadTimeout());
                    // Connecting fixes the remote address, so the packets built in Send without an
                    // address go there.
                    socket.connect(getSocketAddress());
                    // Drops bytes left from before the reconnect.
                    received = new byte[0];
                    receivedpos = 0;

                    setTryToConnect(false);
                } catch (Exception e) {
                    LOG.error("Failed to connect", e);
                    setTryToConnect(true);
                }
            }
        }
        return !getTryToConnect();
    }

    @Override
    protected boolean Send(int data) {
        // Only the low 8 bits go out; 0x141 is sent as 0x41.
        return Send(new byte[] { (byte) data });
    }

    @Override
    protected boolean Send(byte[] data) {
        try {
            getSocket().send(new DatagramPacket(data, data.length));
        } catch (Exception e) {
            LOG.error("Failed to send data buffer");
            setTryToConnect(true);
        }
        return !getTryToConnect();
    }

    private boolean receiveDatagram() throws Exception {
        // 65535 bytes hold the largest UDP payload, so a datagram is not cut short.
        final byte[] buffer = new byte[65535];
        final DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        getSocket().receive(packet);
        // Keeps only the bytes that actually arrived.
        received = java.util.Arrays.copyOf(buffer, packet.getLength());
        receivedpos = 0;
        // A zero-length datagram gives false, so Rece returns -1 without indexing the empty array.
        return received.length > 0;
    }

    @Override
    protected int Rece() {
        int result = -1;
        try {
            // Short-circuit: a new datagram is read only when the buffered one is used up.
            if (receivedpos < received.length || receiveDatagram()) {
                // The mask gives 0 to 255, which keeps the negative values free for errors.
                result = received[receivedpos++] & 0xff;
            }
        } catch (SocketTimeoutException stoe) {
            LOG.error("Read timeout", stoe);
            result = -1;
        } catch (Exception e) {
            LOG.error("Failed to rece data", e);
            result = -2;
        }

        // -1 (timeout or empty datagram) and -2 (any other failure) both ask for a reconnect, and
        // a byte read clears the request.
        setTryToConnect(result < 0);

        return result;
    }

    @Override
    protected boolean FlushInputData() {
        received = new byte[0];
        receivedpos = 0;
        return true;
    }

    @Override
    protected boolean InputReady() {
        // Counts buffered bytes only; a datagram still waiting on the socket is not seen.
        return receivedpos < received.length;
    }

}
