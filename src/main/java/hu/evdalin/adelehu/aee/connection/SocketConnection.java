package hu.evdalin.adelehu.aee.connection;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class SocketConnection extends Hostcom {

    private static final Logger LOG = LogManager.getLogger(SocketConnection.class);

    /**
     * Ten seconds in milliseconds, returned by getConnectionTimeout.
     */
    private static final int CONNECTION_TIMEOUT = 1000 * 10;
    private static final int READ_TIMEOUT = 1000;

    private InetSocketAddress address;
    private Closeable socket = null;

    protected abstract String getProtocolString();

    protected abstract int getDefaultPort();

    protected int getConnectionTimeout() {
        return CONNECTION_TIMEOUT;
    }

    protected int getReadTimeout() {
        return READ_TIMEOUT;
    }

    protected Closeable getSocket() {
        return socket;
    }

    protected InetSocketAddress getSocketAddress() {
        return address;
    }

    protected abstract Closeable newSocket();

    @Override
    public boolean Open(String port, int baudrate) {
        boolean result = false;

        LOG.info(String.format("Try to open %s[%d]", port, baudrate));

        if (port.toLowerCase().startsWith(getProtocolString() + "://")) {
            final String[] parts = port.substring(getProtocolString().length() + 3).split(":");

            if (parts.length > 0) {
                final String tcphost = parts[0];
                final int tcpport;

                if (parts.length > 1) {
                    int parsedPort;
                    try {
                        parsedPort = Integer.parseInt(parts[1]);
                    } catch (Exception e) {
                        parsedPort = getDefaultPort();
                    }
                    tcpport = parsedPort;
                } else {
                    tcpport = getDefaultPort();
                }

                LOG.info(String.format("Connecting to %s:%d", tcphost, tcpport));

                try {
                    // Construction errors such as a port outside 0..65535 throw
                    // IllegalArgumentException, which is caught below and leaves result false.
                    address = new InetSocketAddress(tcphost, tcpport);
                    if ((result = CheckConnection())) {
                        LOG.info("Connected successfully");
                    }
                } catch (Exception e) {
                    LOG.error("Connection failed", e);
                }

            } else {
                LOG.error("Failed to parse port(2)");
            }
        } else {
            LOG.error("Failed to parse port(1)");
        }
        return result;
    }

    @Override
    public void Close() {
        if (socket != null) {
            try {
                socket.close();
                // The field is cleared only when close succeeds; if close throws, the old object
                // stays.
                socket = null;
            } catch (IOException e) {
                LOG.error("Failed to close socket", e);
            }
        }
    }

    @Override
    protected boolean CheckConnection() {
        if (socket != null) {
            LOG.info("Socket reconnect");
            Close();
        } else {
            LOG.info("Socket connect");
        }

        // The base only replaces the socket object and does not connect it; subclasses connect
        // after calling super.
        socket = newSocket();

        return socket != null;
    }

}
