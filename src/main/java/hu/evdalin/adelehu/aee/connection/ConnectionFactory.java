/*
 * Picks a transport class from the scheme before "://" in the port string, creates it by
 * reflection, opens it with the port and baud rate, and returns it. A port without a scheme uses
 * the native-library connection. An unknown scheme or a failed instantiation ends the process with
 * exit code -1 or -2 instead of returning.
 */
package hu.evdalin.adelehu.aee.connection;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ConnectionFactory {
	private static final Logger LOG = LogManager.getLogger(ConnectionFactory.class);

	private static final Map<String, Class<? extends Connection>> connectionhandlers = new HashMap<>();

	static {
		connectionhandlers.put("tcp", TcpConnection.class);
		connectionhandlers.put("udp", UdpConnection.class);
		connectionhandlers.put("com", SerialConnection.class);
	}

	public static Connection createConnection(String port, int baudrate) {
		Connection connection = null;

		LOG.info(String.format("Try to open %s[%d]", port, Integer.valueOf(baudrate)));
		int index = port.indexOf("://");
		// index > 0 needs a non-empty scheme; a string starting with "://" goes to the native
		// handler.
		if (index > 0) {
			Class<?> handlerclass = connectionhandlers.get(port.substring(0, index).toLowerCase());
			if (handlerclass != null) {
				LOG.info("Protocol handler found");
				try {
					connection = (Connection) handlerclass.newInstance();
				} catch (Exception e) {
					LOG.error("Failed to make a new instance of connection handler class. Exiting...", e);
					System.exit(-2);
				}
			} else {
				LOG.error("Communication handler class not found. Exiting...");
				System.exit(-1);
			}
		} else {
			LOG.info("Default communication handler will be used");
			try {
				connection = NativeLibConnection.class.newInstance();
			} catch (Exception e) {
				LOG.error("Failed to make a new instance of native connection handler class. Exiting...", e);
				System.exit(-2);
			}
		}

		if (connection != null) {
			// Open's boolean result is not checked, and the instance is returned either way.
			connection.Open(port, baudrate);
		}

		return connection;
	}
}
