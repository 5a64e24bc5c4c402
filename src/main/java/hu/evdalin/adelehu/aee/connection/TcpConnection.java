/*
 * TCP transport over java.net.Socket with default port 5000. CheckConnection acts only while the
 * reconnect flag is set. It gets a fresh socket from the base, enables keep-alive, sets the read
 * timeout and connects with the base's connection timeout. Each I/O failure sets the flag, so the
 * next CheckConnection rebuilds the socket.
 */
package hu.evdalin.adelehu.aee.connection;

import java.io.Closeable;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TcpConnection extends SocketConnection {

    private static final Logger LOG = LogManager.getLogger(TcpConnection.class);

    private static final String PROTOCOL = "tcp";
    private static final int DEFAULT_PORT = 5000;

    @Override
    protected String getProtocolString() {
        return PROTOCOL;
    }

    @Override
    protected int getDefaultPort() {
        return DEFAULT_PORT;
    }

    @Override
    protected Socket getSocket() {
        // The cast holds because newSocket returns a Socket.
        return (Socket) super.getSocket();
    }

    @Override
    protected Closeable newSocket() {
        return new Socket();
    }

    @Override
    protected boolean CheckConnection() {
        if (getTryToConnect()) {
            if (super.CheckConnection()) {
                try {
                    final Socket socket = getSocket();
                    // Options are set before connect; the read timeout makes reads in Rece throw
                    // SocketTimeoutException after one second instead of blocking.
                    socket.setKeepAlive(true);
                    socket.setSoTimeout(getReadTimeout());
                    socket.connect(getSocketAddress(), getConnectionTimeout());

                    setTryToConnect(false);

                } catch (SocketTimeoutException stoe) {
                    LOG.error("Connection timeout", stoe);
                    setTryToConnect(true);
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
        try {
            // OutputStream.write(int) sends the low 8 bits of the value.
            getSocket().getOutputStream().write((byte) data);
        } catch (SocketTimeoutException stoe) {
            LOG.error("Write timeout", stoe);
            setTryToConnect(true);
        } catch (Exception e) {
            LOG.error("Failed to send data");
            setTryToConnect(true);
        }

        return !getTryToConnect();
    }

    @Override
    protected boolean Send(byte[] data) {
        try {
            getSocket().getOutputStream().write(data);
        } catch (SocketTimeoutException stoe) {
            LOG.error("Write timeout", stoe);
            setTryToConnect(true);
        } catch (Exception e) {
            LOG.error("Failed to send data buffer");
            setTryToConnect(true);
        }
        return !getTryToConnect();
    }

    @Override
    protected int Rece() {
        int result = -1;
        try {
            // read returns 0..255, or -1 at end of stream; a read timeout also gives -1 and other
            // exceptions give -2.
            result = getSocket().getInputStream().read();
        } catch (SocketTimeoutException stoe) {
            LOG.error("Read timeout", stoe);
            result = -1;
        } catch (Exception e) {
            LOG.error("Failed to rece data", e);
            result = -2;
        }

        // Any negative result, including a plain read timeout, flags reconnection, unlike
        // SerialConnection where a timeout leaves the flag alone.
        setTryToConnect(result < 0);

        return result;
    }

    @Override
    protected boolean FlushInputData() {
        boolean result = false;
        try {
            final InputStream input = getSocket().getInputStream();
            // The drain budget equals the read timeout, one second by default.
            long endtime = System.currentTimeMillis() + getReadTimeout();

            // available() counts only bytes readable without blocking; if data is still arriving
            // at the deadline, result is false.
            while (input.available() > 0 && endtime > System.currentTimeMillis()) {
                input.read();
            }
            result = input.available() == 0;
        } catch (SocketTimeoutException stoe) {
            LOG.error("Flush read timeout", stoe);
            setTryToConnect(true);
        } catch (Exception e) {
            LOG.error("Failed to flush input data", e);
            setTryToConnect(true);
        }

        return result;
    }

    @Override
    protected boolean InputReady() {
        try {
            // Exceptions are only logged and report false, leaving the reconnect flag unchanged.
            return (getSocket().getInputStream().available() > 0);
        } catch (Exception e) {
            LOG.error("Failed to check input stream", e);
        }

        return false;
    }

}
